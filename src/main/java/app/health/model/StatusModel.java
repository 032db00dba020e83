/*
 * Result flag and message: success starts false and message starts null.
 */
package app.health.model;

public class StatusModel {

    public boolean success;
    public String message;

    public StatusModel() {
        success = false;
    }

}
