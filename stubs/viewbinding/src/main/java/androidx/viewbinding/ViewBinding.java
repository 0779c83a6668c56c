// Stand-in for androidx.viewbinding (not served by any registry here): only what
// ActivityMainBinding uses.
package androidx.viewbinding;

import android.view.View;

/** A generated binding class: gives the root view of the layout it binds. */
public interface ViewBinding {
    View getRoot();
}
