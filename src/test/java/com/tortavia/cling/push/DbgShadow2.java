package com.tortavia.cling.push;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
@Implements(className = "com.taobao.accs.utl.b")
public class DbgShadow2 {
    @Implementation
    public static void a(String x, String y, String z, double d) { System.out.println("STAT " + x + " " + y + " " + z); new Throwable().printStackTrace(System.out);}
}
