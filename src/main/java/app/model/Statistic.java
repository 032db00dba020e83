/*
 * Plain holder of an id, name, description and a set of tags, with no parsing.
 */
package app.model;

import java.util.Set;

public class Statistic {
    public int id;
    public String name;
    public String description;
    public Set tags;
    private String TAG = Statistic.class.getSimpleName();
}
