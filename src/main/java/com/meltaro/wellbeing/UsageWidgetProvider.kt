/*
 * Declares a widget receiver whose behavior comes entirely from WellbeingWidgetProvider.
 */
package com.meltaro.wellbeing

class UsageWidgetProvider : WellbeingWidgetProvider()
