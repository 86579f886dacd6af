// Stand-in for the Java 8 system class loader, a URLClassLoader; the hosts run with -Djava.system.class.loader=stubs.AppClassLoader.
package stubs;

import java.net.URL;
import java.net.URLClassLoader;

public class AppClassLoader extends URLClassLoader {

    public AppClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }
}
