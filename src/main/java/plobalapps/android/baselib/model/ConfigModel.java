package plobalapps.android.baselib.model;

/**
 * A loaded configuration: object1 and object2 hold the parts the request defines.
 */
public class ConfigModel {
    public Object object1;
    public Object object2;
}
