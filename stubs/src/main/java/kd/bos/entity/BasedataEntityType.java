/* Stand-in for the Kingdee Cosmic platform: BasedataEntityType. */
package kd.bos.entity;

/** The main entity of a basedata (number and name fields). */
public class BasedataEntityType extends MainEntityType {

    private String nameProperty = "name";
    private String numberProperty = "number";

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }
}
