/*
 * Holds integer resource ids for string resources; the service passes them to getString to build
 * the text of its status broadcasts.
 */
package com.cynovel.smartscalesdk;

public final class R$string {
   public static final int app_name = 2131825535;
   public static final int connectedFail = 2131825633;
   public static final int connectedSuccessful = 2131825634;
   public static final int connecting = 2131825635;
   public static final int hello_world = 2131825684;
   public static final int searchFailDevice = 2131825940;
   public static final int searchingDevice = 2131825944;
   public static final int unConnecting = 2131826063;
   public static final int writedSuccessful = 2131826094;
}
