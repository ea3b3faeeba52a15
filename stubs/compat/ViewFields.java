// Stand-in for the compat library's view helper: a reflective View field it caches once looked up;
// nothing here looks one up, so it stays null.
package compat;

import java.lang.reflect.Field;

public abstract class ViewFields {
    public static Field cachedField;
}
