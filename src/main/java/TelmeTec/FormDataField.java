/*
 * A form-data MIME part that carries a field name and a boundary string. setValue records whether
 * the new value already looks encoded and then discards any parameters, while setValueRaw stores a
 * value without doing either step.
 */
package TelmeTec;

public class FormDataField extends MimePart {
    private String boundary;
    private boolean encoded = false;

    public FormDataField() {
        this("", "");
    }

    public FormDataField(String name, String boundary) {
        setName(name);
        setBoundary(boundary);
        setDisposition("form-data");
    }

    @Override
    protected String getDefaultValue() {
        return "";
    }

    public String getBoundary() {
        return this.boundary;
    }

    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }

    @Override
    public void setValue(String value) {
        this.encoded = TextUtil.isEncoded(value);
        super.setValue(value);

        // Parameters left from an earlier value are dropped here, whereas setValueRaw keeps them.
        this.parameters.clear();
    }

    public void setValueRaw(String value) {
        super.setValue(value);
    }

    public boolean isEncoded() {
        return this.encoded;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
