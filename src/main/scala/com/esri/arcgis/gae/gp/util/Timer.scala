/*
 * Reruns the by-name block on a java.util.Timer thread, first after one interval, then every
 * interval, until stop cancels it.
 */
package com.esri.arcgis.gae.gp.util

import java.util.TimerTask

import com.esri.arcgis.st.time.Duration

class Timer(interval: Duration, f: => Unit) {

  private val impl = new java.util.Timer()

  def start() = impl.scheduleAtFixedRate(new TimerTask {
    override def run(): Unit = f
  }, interval.getOffsetMillis(0), interval.getOffsetMillis(0))

  /**
   * After cancel, start throws IllegalStateException, so a new Timer is needed to run again.
   */
  def stop() = impl.cancel()

}

object Timer {

  def apply(interval: Duration, f: => Unit) = new Timer(interval, f)

}
