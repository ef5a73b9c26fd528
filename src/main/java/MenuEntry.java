/**
 * Fills one entry from a text record: a shared first field sets startFrame, then a type character
 * decides which comma-separated fields are read and into which members.
 */
public final class MenuEntry {
    public int startFrame;
    public String label;
    public int value;
    public String command;
    public String option;
    public String detail;
    public int extra;
    public char type;

    /**
     * raw must have the type character at index 6, with comma-separated fields starting at index
     * 8. The first field is added to offset to give startFrame.
     */
    public final void parse(String raw, int offset) {
        this.type = raw.charAt(6);
        DelimitedReader.setSource(raw, 8, ",");
        // Example: a first field of "12" with offset 100 gives startFrame 112. A non-numeric value
        // in any numeric field throws NumberFormatException.
        this.startFrame = offset + Integer.parseInt(DelimitedReader.next());
        // Type '0' reads value, command, option, detail and label in that order, while type '2'
        // reads label before command.
        if (this.type == '0') {
            this.value = Integer.parseInt(DelimitedReader.next());
            this.command = DelimitedReader.next();
            this.option = DelimitedReader.next();
            this.detail = DelimitedReader.next();
            this.label = DelimitedReader.next();
        } else if (this.type == '1') {
            this.value = Integer.parseInt(DelimitedReader.next());
            this.extra = Integer.parseInt(DelimitedReader.next());
            this.detail = DelimitedReader.next();
        } else if (this.type == '2') {
            this.value = Integer.parseInt(DelimitedReader.next());
            this.label = DelimitedReader.next();
            this.command = DelimitedReader.next();
            this.option = DelimitedReader.next();
            this.detail = DelimitedReader.next();
        } else if (this.type == '3') {
            this.value = Integer.parseInt(DelimitedReader.next());
            this.extra = Integer.parseInt(DelimitedReader.next());
            this.label = DelimitedReader.next();
            this.detail = DelimitedReader.next();
        } else if (this.type == '4') {
            // Types '4' to '6' read only value, '7' and '8' read only detail, and any other type
            // reads nothing beyond startFrame. Members that are not read keep whatever an earlier
            // parse left in them.
            this.value = Integer.parseInt(DelimitedReader.next());
        } else if (this.type == '5') {
            this.value = Integer.parseInt(DelimitedReader.next());
        } else if (this.type == '6') {
            this.value = Integer.parseInt(DelimitedReader.next());
        } else if (this.type == '7') {
            this.detail = DelimitedReader.next();
        } else if (this.type == '8') {
            this.detail = DelimitedReader.next();
        }
        // An empty command or option becomes null, so callers need only test for null.
        if ("".equals(this.command)) {
            this.command = null;
        }
        if ("".equals(this.option)) {
            this.option = null;
        }
    }
}
