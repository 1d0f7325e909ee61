/*
 * Fragment-level Hilt component type that combines the injectors for BillsFragment, ContactDialog
 * and InvoiceDialogFragment with the fragment view-model entry point; FragmentComponentImpl
 * implements it.
 */
package app.di;

import app.bills.BillsFragmentInjector;

import dialogs.ContactDialogComponent;
import app.dialogs.InvoiceDialogComponent;

import dagger.hilt.internal.GeneratedComponent;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public abstract class FragmentComponent implements BillsFragmentInjector, ContactDialogComponent, InvoiceDialogComponent,
        dagger.hilt.android.components.FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, GeneratedComponent {
}
