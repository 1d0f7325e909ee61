/*
 * Stores a SavedStateRegistryOwner on a View under TagIds.RESTARTER_TAG, so code holding the view
 * can read it back with getTag.
 */
package app.savedstate.restarter;

import android.view.View;

import androidx.savedstate.SavedStateRegistryOwner;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewRestarterUtils {
    public static final void setRestarter(View view, SavedStateRegistryOwner restarterOwner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(TagIds.RESTARTER_TAG, restarterOwner);
    }
}
