package app.di;

import app.bills.BillsFragmentInjector;

import dialogs.ContactDialogComponent;
import app.dialogs.InvoiceDialogComponent;

import generated.GeneratedComponent;

import scopes.FragmentScopeComponent;

import viewmodels.ViewModelFactories;

/**
 * Per-fragment component: field injection for the bills fragment and both dialogs.
 */
public abstract class FragmentComponent implements BillsFragmentInjector, ContactDialogComponent, InvoiceDialogComponent,
        FragmentScopeComponent, ViewModelFactories.FragmentEntryPoint, GeneratedComponent {
}
