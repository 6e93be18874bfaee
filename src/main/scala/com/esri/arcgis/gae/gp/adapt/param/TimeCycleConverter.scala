/*
 * Converts a TimeCycle to and from five flat GP values by delegating to a DurationConverter for
 * the step and repeat and to an InstantConverter for the reference. createGPTypes, read and write
 * must all keep the same slot layout, so changing one requires changing the other two.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.fn.{Domain, GPType}
import com.esri.arcgis.gae.gp.{ClientMessages, GPAdapterContext}
import com.esri.arcgis.geodatabase.IGPValue
import com.esri.arcgis.st.time.TimeCycle

class TimeCycleConverter extends GPInputValueConverter[TimeCycle] with GPOutputValueConverter[TimeCycle] {
  
  private val instantConverter = new InstantConverter
  private val durationConverter = new DurationConverter
  
  // GP values are laid out as: step (0-1), repeat (2-3), reference (4)
  override def createGPTypes(domains: Seq[Domain[TimeCycle]]): Seq[GPType] = {
    this.durationConverter.createGPTypes(Nil).map(t => t.copy(nameSuffix = "interval" +: t.nameSuffix)) ++
    this.durationConverter.createGPTypes(Nil).map(t => t.copy(nameSuffix = Seq("repeat", "interval") ++ t.nameSuffix)) ++
    this.instantConverter.createGPTypes(Nil).map(t => t.copy(nameSuffix = "reference" +: t.nameSuffix))
  }  
  
  override def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[TimeCycle] = {
    val step = this.durationConverter.read(ctx, gpValues.slice(0, 2))
    // A non-zero step builds a cycle, a step that reads as zero throws, and an absent step yields
    // None; the later slots are not read in the last two cases.
    step.exists(!_.isZero) match {
      case true =>
        val repeat = this.durationConverter.read(ctx, gpValues.slice(2, 4))
        // The repeat may be absent, but it throws if it is zero.
        repeat.exists(_.isZero) match {
          case true =>
            throw ClientMessages.TIME_STEP_EQUALS_ZERO.asException
          case false =>
            val reference = this.instantConverter.read(ctx, gpValues.drop(4))
            // step.get cannot fail here because step.exists returned true.
            Some(TimeCycle(step.get, repeat, reference))
        }
      case false if step.isDefined =>
        throw ClientMessages.TIME_STEP_EQUALS_ZERO.asException
      case false =>
        None
    }
  }
  
  override def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: TimeCycle): Unit = {
    this.durationConverter.write(ctx, gpValues.slice(0, 2), value.step)
    this.durationConverter.write(ctx, gpValues.slice(2, 4), value.repeat)
    // The reference occupies only slot 4, so it is written directly to that single value.
    this.instantConverter.writeGPValueUntyped(gpValues(4), value.reference)
  }  
  
}
