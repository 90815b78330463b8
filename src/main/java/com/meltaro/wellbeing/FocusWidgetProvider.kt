/*
 * Declares a widget provider that inherits all its behaviour from WellbeingWidgetProvider.
 */
package com.meltaro.wellbeing

class FocusWidgetProvider : WellbeingWidgetProvider()
