/*
 * Assigns the Settings dependency directly into BillsFragment's package-level field.
 */
package app.bills;

import settings.Settings;

public abstract class BillsFragmentMembers {
  public static void injectSettings(BillsFragment instance, Settings settings) {
    instance.settings = settings;
  }
}
