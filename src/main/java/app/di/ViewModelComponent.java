package app.di;

import generated.GeneratedComponent;

import scopes.ViewModelScopeComponent;

import viewmodels.ViewModelFactory;

/**
 * Per view model component: exposes the view model map entry point.
 */
public abstract class ViewModelComponent implements ViewModelScopeComponent, ViewModelFactory.ViewModelMapEntryPoint,
        GeneratedComponent {
}
