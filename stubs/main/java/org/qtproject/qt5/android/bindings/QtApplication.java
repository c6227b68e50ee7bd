// Stand-in for Qt's Android binding QtApplication (the Qt host that loads the native screens): a plain
// Application with nothing added.
package org.qtproject.qt5.android.bindings;

public class QtApplication extends android.app.Application {
}
