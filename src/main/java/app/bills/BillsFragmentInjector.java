package app.bills;

/**
 * The generated component implements this; InjectableBillsFragment.inject casts
 * generatedComponent() to it.
 */
public interface BillsFragmentInjector {
  void inject(BillsFragment fragment);
}
