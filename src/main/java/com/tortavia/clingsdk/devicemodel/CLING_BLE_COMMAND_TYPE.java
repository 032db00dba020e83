/*
 * Defines integer command codes as public static final constants, one per command, so other code
 * can pass and compare commands by number. The class holds no state and no methods. Its values run
 * from 0 to 37, and each code is used once.
 */
package com.tortavia.clingsdk.devicemodel;

public class CLING_BLE_COMMAND_TYPE {
    /**
     * Zero is the no-command code. Every other constant is one above the one before it, so a new
     * command that keeps the codes unique and without gaps takes 38.
     */
    public final static int CPAPI_COMMAND_NONE							=0;
    public final static int CPAPI_COMMAND_LOAD_FILE_LIST				=1;
    public final static int CPAPI_COMMAND_FILE_READ						=2;
    public final static int CPAPI_COMMAND_FILE_WRITE					=3;
    public final static int CPAPI_COMMAND_FILE_DELETE					=4;
    public final static int CPAPI_COMMAND_LOAD_DEVICE_INFO		        =5;
    public final static int CPAPI_COMMAND_TIME							=6;

    /**
     * The three auth phase codes are consecutive (7, 8, 9), so a phase code minus 7 gives the
     * phase number shown in its name.
     */
    public final static int CPAPI_COMMAND_AUTH_PHASE0					=7;
    public final static int CPAPI_COMMAND_AUTH_PHASE1					=8;
    public final static int CPAPI_COMMAND_AUTH_PHASE2					=9;
    public final static int CPAPI_COMMAND_FORCE_AUTH					=10;
    public final static int CPAPI_COMMAND_STREAMING_MODE				=11;
    public final static int CPAPI_COMMAND_DISKFORMAT	            	=12;		// Format the disk
    public final static int CPAPI_COMMAND_RESETUSER     	        	=13;		// Reset user
    public final static int CPAPI_COMMAND_REBOOT     	        		=14;		// Reboot device
    public final static int CPAPI_COMMAND_START_OTA						=15;

    public final static int CPAPI_COMMAND_DISCONNECT					=16;
    public final static int CPAPI_COMMAND_WEATHER_FORCAST				=17;
    public final static int CPAPI_COMMAND_USER_REMINDER					=18;
    public final static int CPAPI_COMMAND_SIMULATION_MODE				=19;
    public final static int CPAPI_COMMAND_LOAD_DAILY_ACTIVITY_TOTAL		=20;
    public final static int CPAPI_COMMAND_SET_ANCS						=21;
    public final static int CPAPI_COMMAND_DEVICE_SETUP					=22;
    public final static int CPAPI_COMMAND_SET_SMART_NOTIFICATION		=23;
    public final static int CPAPI_COMMAND_SET_OTA_DEBUG                 =24;
    public final static int CPAPI_COMMAND_SET_DEVICE_LANGUAGE           =25;
    public final static int CPAPI_COMMAND_SET_USER_PROFILE              =26;
    public final static int CPAPI_COMMAND_NEW_USER_REMINDER             =27;  
    
    
    /**
     * Codes from 28 onward continue the same sequence. The blank lines only group them and leave
     * no gaps in the numbering.
     */
    public final static int CPAPI_COMMAND_GOGPS_DOWNDATA                =28;
    public final static int CPAPI_COMMAND_GOGPS_BLOODPRESSURECALIBRATION=29;


    public final static int CPAPI_COMMAND_ARROW                         =30;
    public final static int CPAPI_COMMAND_VIBRA                         =31;
    public final static int CPAPI_COMMAND_ACCCONFIG                     =32;
    public final static int CPAPI_COMMAND_AIR                           =33;
    public final static int CPAPI_COMMAND_LOC                           =34;
    public final static int CPAPI_COMMAND_RRICONFIG                     =35;
    public final static int CPAPI_COMMAND_STREAMRRICONFIG               =36;
    public final static int CPAPI_COMMAND_FINANCE_DATA                  =37;
}
