// Stand-in for Qt's Android binding QtActivity (the Qt host that loads the native screens): a plain
// Activity with nothing added.
package org.qtproject.qt5.android.bindings;

public class QtActivity extends android.app.Activity {
}
