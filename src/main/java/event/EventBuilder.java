/*
 * Collects a tapped menu item's id, title, image and position as text. Each setter stores its
 * value and returns the same builder, so calls chain, as in new
 * EventBuilder().setMenuId(id).setPosition("2").
 */
package event;

/**
 * The home menu item a tap event is about.
 */
public class EventBuilder {
    private String menuId;
    private String title;
    private String image;
    private String position;

    /**
     * Fields never set stay null, and calling a setter again replaces the earlier value.
     */
    public EventBuilder setMenuId(String menuId) {
        this.menuId = menuId;
        return this;
    }

    public EventBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public EventBuilder setImage(String image) {
        this.image = image;
        return this;
    }

    public EventBuilder setPosition(String position) {
        this.position = position;
        return this;
    }

    public String getMenuId() {
        return menuId;
    }

    public String getImage() {
        return image;
    }

    public String getPosition() {
        return position;
    }
}
