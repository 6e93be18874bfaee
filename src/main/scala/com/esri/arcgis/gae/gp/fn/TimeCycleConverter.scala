/*
 * Spreads a TimeCycle over consecutive parameters: a step duration, a repeat duration and a
 * reference instant, built by reusing a DurationConverter and an InstantConverter. createGPTypes,
 * read and write must agree on this layout: the step at positions 0 and 1, the repeat at 2 and 3,
 * and the reference from 4 on.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPAdapterContext
import com.esri.arcgis.geodatabase.IGPValue
import com.esri.arcgis.st.time.TimeCycle

class TimeCycleConverter extends GPInputValueConverter[TimeCycle] with GPOutputValueConverter[TimeCycle] {
  private val instantConverter = new InstantConverter
  private val durationConverter = new DurationConverter

  /**
   * Each part's name suffixes get a prefix, so the step's unit field becomes interval, unit and
   * the repeat's becomes repeat, interval, unit.
   */
  override def createGPTypes(domains: Seq[Domain[TimeCycle]]): Seq[GPType] = {
    // time cycle step
    durationConverter.createGPTypes(Nil).map(t => t.copy(nameSuffix = "interval" +: t.nameSuffix)) ++
    // time cycle repeat
    durationConverter.createGPTypes(Nil).map(t => t.copy(nameSuffix = Seq("repeat", "interval") ++ t.nameSuffix)) ++
    // time cycle reference
    instantConverter.createGPTypes(Nil).map(t => t.copy(nameSuffix = "reference" +: t.nameSuffix))
  }

  /**
   * An empty step makes the whole cycle None, whatever the repeat and reference hold. The repeat
   * and reference may each be None.
   */
  override def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[TimeCycle] = {
    val step = durationConverter.read(ctx, gpValues.slice(0, 2))
    if (step.isEmpty) None else {
      val repeat = durationConverter.read(ctx, gpValues.slice(2, 4))
      val reference = instantConverter.read(ctx, gpValues.drop(4))
      Some(TimeCycle(step.get, repeat, reference))
    }
  }

  /**
   * The reference is written through writeGPValueUntyped, to gpValues(4) only.
   */
  override def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: TimeCycle): Unit = {
    durationConverter.write(ctx, gpValues.slice(0, 2), value.step)
    durationConverter.write(ctx, gpValues.slice(2, 4), value.repeat)
    instantConverter.writeGPValueUntyped(gpValues(4), value.reference)
  }
}
