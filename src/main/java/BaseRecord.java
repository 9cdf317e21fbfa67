/**
 * Name, description and shop price shared by items, equipment and task items.
 */
public class BaseRecord {
    String name;
    String description;
    /**
     * A short, so a price tops out at 32767.
     */
    short price;
}
