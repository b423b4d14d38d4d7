// The library in use. Build first, then: xvfb-run -a java -cp target/classes Example.java
import com.welvedor.util.AWT;
import com.welvedor.util.ArrayEx;
import com.welvedor.util.Debug;
import com.welvedor.util.DevicePool;
import com.welvedor.util.IniFile;
import java.awt.Frame;
import java.util.Arrays;

/**
 * Runs each helper once and prints the results, so it needs the built classes and, for the frame
 * at the end, a display.
 */
public class Example {
    public static void main(String[] args) {
        // The value goes to example.ini in the working directory and is read straight back; "none"
        // is printed only if the key is not found.
        IniFile.writePrivateProfileString("Server", "port", "2323", "example.ini");
        System.out.println("ini port: " + IniFile.getPrivateProfileString("Server", "port", "none", "example.ini"));

        DevicePool pool = new DevicePool();
        // Devices 1 through 10 in steps of 1, shown with three digits, so the first device handed
        // out prints as "001".
        pool.init(1, 10, 1, 3);
        int device = pool.getDevice(42L);
        // Locking ties the device to context 42, so the second getDevice(42L) returns the same
        // device.
        pool.lockContextDevice(device, 42L);
        System.out.println("device of context 42: " + pool.formatDevice(pool.getDevice(42L)));

        // Each comma-separated token becomes an Integer; one unparsable token makes the whole
        // result null.
        Integer[] ports = (Integer[]) ArrayEx.newInstance(Integer.class, "2323,513", ",");
        System.out.println("array: " + Arrays.toString(ports));

        Debug.println(42, "example done");
        System.out.println("Debug line appended to PaviJava.log");

        Frame frame = new Frame("example");
        frame.setSize(200, 100);
        // With no parent given, the frame is placed in the middle of the screen.
        AWT.center(frame);
        System.out.println("frame centered at " + frame.getLocation());
        frame.dispose();
    }
}
