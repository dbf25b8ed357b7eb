/*
 * Builds a floating panel whose content is a vertical viewport that scrolls. Its density and
 * palette come from the ReverbTheme in appearance's mSpanFactory, and its recipe from
 * mGlyphChecker. The viewport starts at scrollValue and runs on the modal runtime's frames and
 * scope. init hands it to the panel through setPanelViewport.
 */
package garravan.ui.reverb

import android.content.Context
import garravan.ui.common.SlotHolder3
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeFloatingPanelRecipe
import garravan.ui.components.NativeFloatingPanelSurface
import garravan.ui.components.NativeModalWindowRuntime
import garravan.ui.scroll.NativeVerticalNestedHost
import garravan.ui.scroll.NativeVerticalScrollSource
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.unit.DensityWithConverter

class AboutSurface(context:Context, appearance:SlotHolder3, runtime:NativeModalWindowRuntime, scrollValue:Int):NativeFloatingPanelSurface(context,((appearance.mSpanFactory as ReverbTheme).density as DensityWithConverter).density, appearance.mGlyphChecker as NativeFloatingPanelRecipe,(appearance.mSpanFactory as ReverbTheme).palette as NativeColorScheme){
	val viewport=NativeVerticalViewport( context ,NativeVerticalScrollState(scrollValue),(appearance.mSpanFactory as ReverbTheme).density as DensityWithConverter,runtime.frames,runtime.scope,object : NativeVerticalNestedHost {
		// Every pre and post hook returns 0 for both scroll and fling, so this host takes up no
		// delta before or after the viewport.
		override  fun  preScroll(deltaY:Float,source:NativeVerticalScrollSource):Float=0f
		override  suspend  fun  preFling(velocityY:Float):Float=0f
		override  fun  postScroll(consumedY:Float,availableY:Float,source:NativeVerticalScrollSource):Float=0f
		override  suspend  fun  postFling(consumedY:Float,availableY:Float):Float=0f
	}, ((appearance.mSpanFactory as ReverbTheme).palette as NativeColorScheme).onSurfaceVariant)
	init {
		setPanelViewport(viewport)
	}
}
