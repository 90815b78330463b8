/*
 * Declares the water widget; its drawing comes from WellbeingWidgetProvider.
 */
package com.meltaro.wellbeing

class WaterWidgetProvider : WellbeingWidgetProvider()
