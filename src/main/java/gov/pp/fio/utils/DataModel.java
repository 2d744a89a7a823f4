package gov.pp.fio.utils;

/**
 * One row of the navigation drawer: its icon and its name.
 */
public class DataModel {

    public int icon;
    public String name;

    public DataModel(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
