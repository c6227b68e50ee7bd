// Stand-in for Qt's Android binding QtService (the Qt host that loads the native screens): a plain
// Service with nothing added.
package org.qtproject.qt5.android.bindings;

public abstract class QtService extends android.app.Service {
}
