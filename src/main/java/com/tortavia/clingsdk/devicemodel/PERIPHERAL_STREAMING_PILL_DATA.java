/*
 * Pairs a size with an array of pill entries; toString prints a header with nSize, then each
 * non-null entry's own text on its own line.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_STREAMING_PILL_DATA {
    private final int pillCount = 3;
    public int nSize;
    public PERIPHERAL_STREAMING_PILL_ENTRY_DATA[] pillData;

    @Override
    public String toString(){
        StringBuilder strBuilder =  new StringBuilder();

        strBuilder.append("pill streaming size: "+nSize+"\n");
        // nSize, not the array length, bounds this loop; a null array prints only the header line.
        for(int i = 0; i < nSize; i++){
            if(pillData != null && pillData[i] != null){
                strBuilder.append(pillData[i].toString());
                strBuilder.append("\n");
            }
        }

        return strBuilder.toString();
    }
}
