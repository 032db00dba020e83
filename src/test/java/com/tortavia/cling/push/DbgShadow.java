package com.tortavia.cling.push;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
@Implements(className = "com.taobao.accs.utl.ALog")
public class DbgShadow {
    @Implementation
    public static void i(String x, String y, Object... o) { System.out.println("I " + x + " " + y + " " + java.util.Arrays.toString(o)); }
    @Implementation
    public static void d(String x, String y, Object... o) { System.out.println("D " + x + " " + y + " " + java.util.Arrays.toString(o)); }
    @Implementation
    public static void e(String x, String y, Object... o) { System.out.println("E " + x + " " + y + " " + java.util.Arrays.toString(o)); }
    @Implementation
    public static void e(String x, String y, Throwable t, Object... o) { System.out.println("E " + x + " " + y + " " + t); t.printStackTrace(System.out); }
    @Implementation
    public static void w(String x, String y, Throwable t, Object... o) { System.out.println("W " + x + " " + y + " " + t); t.printStackTrace(System.out); }
    @Implementation
    public static void w(String x, String y, Object... o) { System.out.println("W " + x + " " + y + " " + java.util.Arrays.toString(o)); }
    @Implementation
    public static boolean isPrintLog(com.taobao.accs.utl.ALog.Level l) { return true; }
}
