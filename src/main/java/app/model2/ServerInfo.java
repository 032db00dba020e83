/*
 * Parses a server-location reply map into public fields. When the map carries a nested
 * suggest_server map, it also builds an inner SuggestServer from it. Both classes load in their
 * constructors and turn integer flags into booleans by comparing them with 1, so any other value
 * gives false.
 */
package app.model2;

import app.util.DisplayUtils;

import java.util.Map;

public class ServerInfo
{
    public ServerInfo(Map attributes)
    {
        this.load(attributes);
    }
    
    public String ip;
    public boolean isChina;
    public String country;
    public String province;
    public String city;
    
    public SuggestServer suggestServer;
    
    /**
     * A non-static inner class, so each instance needs an enclosing ServerInfo; load creates it
     * from within one.
     */
    public class SuggestServer
    {
        public SuggestServer(Map attributes)
        {
            this.load(attributes);
        }
        
        public void load(Map attributes)
        {
            if(attributes != null)
            {
                this.isHttps = DisplayUtils.getInteger(attributes, "ishttps") == 1;
                this.domain = DisplayUtils.getString(attributes, "domain");
                this.ip = DisplayUtils.getString(attributes, "ip");
            }
        }
        
        public boolean isHttps;
        public String domain;
        public String ip;
    }
    
    public void load(Map attributes)
    {
        // A null or empty map leaves every field untouched, so suggestServer stays null unless a
        // suggest_server map was present.
        if((attributes != null) && (attributes.size() > 0))
        {
            this.ip = DisplayUtils.getString(attributes, "ip");
            this.isChina = DisplayUtils.getInteger(attributes, "ischina") == 1;
            this.country = DisplayUtils.getString(attributes, "country");
            this.province = DisplayUtils.getString(attributes, "province");
            this.city = DisplayUtils.getString(attributes, "city");
    
            Map suggestServer = DisplayUtils.getMap(attributes, "suggest_server");
            if(suggestServer != null)
            {
                this.suggestServer = new SuggestServer(suggestServer);
            }
        }
    }
    
}
