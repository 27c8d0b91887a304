package TelmeTec;

/////////////////////////////////////////////////////////////////////////
//
// XmlTransformer
//
//
// Base class for formatters providing common functionality.
//
/////////////////////////////////////////////////////////////////////////


class XmlTransformer extends EventWriter implements TransformListener {
    protected boolean preserveWhitespace;
	protected boolean normalizeLineEndings;
    protected boolean readFromProgressEvent;
	protected boolean strictMode;
    protected boolean writeToProgressEvent;
    protected boolean trimOutput;

    /**
    * Text is logged when its level is at most this level.
    */
    protected int logLevel;

    /**
    * Progress state.
    */
    protected long position;
    protected int percent;

    protected int minValue;
    protected int maxValue;



    /**
     * Empty hook; subclasses decide where logged text goes.
     */
    public void emitText(String text) {
    }

    /**

    @param position
    @param progress
    @param timeReqd
    @param isEstimateTime
     */
    public void emitProgress(long position, int progress,
                             int timeReqd, boolean[] isEstimateTime) {
    }

    public boolean isPreserveWhitespace() {
        return(this.preserveWhitespace);
    }

    public void setPreserveWhitespace(boolean preserveWhitespace) {
        this.preserveWhitespace = preserveWhitespace;
    }

    public boolean isNormalizeLineEndings() {
        return(this.normalizeLineEndings);
    }

    public void setNormalizeLineEndings(boolean normalizeLineEndings) {
        this.normalizeLineEndings = normalizeLineEndings;
    }

    public boolean isReadFromProgressEvent() {
        return(this.readFromProgressEvent);
    }

    public void setReadFromProgressEvent(boolean readFromProgressEvent) {
        this.readFromProgressEvent = readFromProgressEvent;
    }

    public boolean isWriteToProgressEvent() {
        return(this.writeToProgressEvent);
    }

    public void setWriteToProgressEvent(boolean writeToProgressEvent) {
        this.writeToProgressEvent = writeToProgressEvent;
    }

    public boolean isStrictMode() {
        return(this.strictMode);
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public boolean isTrimOutput() {
        return(this.trimOutput);
    }

    public void setTrimOutput(boolean trimOutput) {
        this.trimOutput = trimOutput;
    }


    public int getLogLevel() {
        return(this.logLevel);
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public long getPosition() {
        return(this.position);
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getMinValue() {
        return(this.minValue);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return(this.maxValue);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }


    /////////////////////////////////////////////////////////////////////////
    //
    // Methods for raising events
    //
    /////////////////////////////////////////////////////////////////////////


    /**
    * Logs text, if level is not higher than the current log level.
    *
    * @param text Text to log.
    * @param level Level of event which controls when text is logged.
    */
    public void logIfLevel(String text, int level) {
        // Lower levels are more urgent: with logLevel 1, levels 0 and 1 are logged.
        if(level <= this.logLevel) {
            this.emitText(text);
        }
    }

    /**
    * Sets the current progress. This method allows the caller to conveniently
    * set all Progress fields at once.
    *
    * @param position Current position in a set i.e. # of items that have been processed.
    * @param minValue Minimum value on a 0-100 scale.
    * @param maxValue Maximum value on a 0-100 scale.
    * @param percent  Percentage complete in the range min to max.
    */
    public void setProgress(long position, int minValue, int maxValue,
                            int percent, int timeReqd, boolean[] isEstimateTime) {
        this.position = position;
        this.minValue = minValue;
        this.maxValue = maxValue;
        // percent is rescaled into min..max: min 20, max 60, percent 50 gives 40. Integer division
        // truncates.
        this.percent = this.minValue + (this.maxValue - this.minValue) *
                percent / 100;


        this.emitProgress(this.position, this.percent, timeReqd, isEstimateTime);
    }

    /**
    * Overloaded convenience method that only sets the percentage for the
    * contained Progress object.
    *
    * @param percent Sets the percentage of completion within min and max.
    */
    public void setPercent(int percent, int timeReqd, boolean[] isEstimateTime) {
        // Unlike setProgress, the percent is stored without rescaling.
        this.percent = percent;
        this.emitProgress(this.position, this.percent, timeReqd, isEstimateTime);
    }

    /**
    * Overloaded convenience method that reports progress at the given position.
    *
    * @param position Position to report.
    */
    public void setPositionProgress(long position, int timeReqd,
                                    boolean[] isEstimateTime) {
        // The position is reported but not stored.
        this.emitProgress(position, this.percent, timeReqd, isEstimateTime);
    }

    public void setInputXml(String text) {
        setInputData(text);
    }

    public String getInputXml() {
        return(getInputData());
    }

    public void setInputFile(String fileName) {
        setInputFileName(fileName);
    }

    /**
    * Logs where the input comes from.
    */
    protected void logInputSource() {
        try {
            // A stream with available bytes wins over file name and XML data; any error while
            // checking falls through to them.
            if(inputStream != null && inputStream.available() > 0) {
                log("Input source is a stream. There are " +
                    inputStream.available() + " available bytes.");
                return;
            }
        }
        catch(Exception ex) {}

        if(lengthOf(getInputFileName()) > 0) {
            log(concat("Input file is: ", getInputFileName()));
        }
        else if(lengthOf(getInputData()) > 0) {
            log("Input XML is:");
            log(getInputData());
            log("End of Input XML.");
        }
    }


    /**
    * Transforms the input XML and stores the result in bodyText.
    *
    * @param inputXml XML to transform, or the name of a file holding it.
    * @param transformType Transform type.
    * @param transformArg Single argument for the transformation.
    * @param transformOption Options that depend on the specific tranform.
    * @param bodyText Output parameter buffer to contain tranformed XML.
    *
    */
    public void runTransform(String inputXml, String transformType,
                             String transformArg, String transformOption,
                             TextBuffer2 bodyText) {
        int inputMode = 0;

        // Short input without any '<' is taken as a file name.
        if(lengthOf(inputXml) < 256 &&
           indexOf(inputXml, "<", 0) < 0) {
            inputMode = 1;
        }

        XmlFormatter formatter = new XmlFormatter();
        formatter.configure(transformType, transformArg, this.preserveWhitespace,
                                 this.normalizeLineEndings,      transformOption);

        if(inputMode != 0) {
            formatter.loadFile(inputXml);
        }
        else {
            formatter.loadXml(inputXml, true);
        }

        bodyText.setText(formatter.getOutput());
    }

    @Override
    public void reset() {
        super.reset();
        this.preserveWhitespace = false;
        // After reset line endings are normalized by default; all other flags are off and logLevel
        // is 1.
        this.normalizeLineEndings = true;
        this.readFromProgressEvent = false;
        this.writeToProgressEvent = false;
        this.trimOutput = false;
        this.strictMode = false;
        this.logLevel = 1;
        this.position = 0;
        this.percent = 0;
        this.minValue = 0;
        this.maxValue = 0;

        // The transformer registers itself as its own listener.
        setListener((TransformListener)this);
    }

    /**
    * Tells us that we have reached the end of the event stream.
    */
    public void onEnd() {}

    private void parseTransformArgs(TextBuffer2 transformType,
                                    TextBuffer2 transformArg,
                                    TextBuffer2 transformOption) {
        StringArray transformArgs = new StringArray();
        transformType.clear();
        transformArg.clear();

        // TransformOptions is split on commas as type, argument, option; more than three parts are
        // ignored.
        split(transformOptions.getText(),
                                ",", transformArgs);
        if(transformArgs.size() == 0) {
            throw(new CertException(602,
                                     "Transform type must not be empty"));
        }
        transformType.setText(transformArgs.get(0));

        if(transformArgs.size() > 1) {
            transformArg.setText(transformArgs.get(1));
        }

        if(transformArgs.size() > 2) {
            transformOption.setText(transformArgs.get(2));
        }
    }

    /**

    @param inputFileBufferName
    @param outputFileOrBufferName
     */
    public XmlTransformer(Object inputFileBufferName,
                          Object outputFileOrBufferName) {
        super(inputFileBufferName, outputFileOrBufferName);

        try {
            // reset runs during construction; a CertException from it is dropped.
            reset();
        }
        catch(CertException ex) {}
    }

    /**

    @param opt
    @return
    @exception CertException
     */
    @Override
    protected String getProperty(ConfigOption opt) throws CertException {
        // Setting Transform runs the transform on the given value and returns the output; other
        // names set or get settings, and a set returns "".
        if(opt.isNamed("Transform") == true &&
                opt.isGet() == false) {
            TextBuffer2 transformType = new TextBuffer2();
            TextBuffer2 transformArg = new TextBuffer2();
            TextBuffer2 transformOption = new TextBuffer2();

            parseTransformArgs(transformType, transformArg, transformOption);
            if(transformType.length() == 0) {
                throw(new CertException(602,
                                         "Transform type must not be empty"));
            }

            expandValue(transformType.getText(), transformType);
            runTransform(opt.getValue(),
                         transformType.getText(),
                         transformArg.getText(), transformOption.getText(), this.outputBuffer);

            return(this.outputBuffer.getText());
        }
        else if(opt.isNamed("TransformOptions")) {
            if(opt.isGet()) {
                return(this.transformOptions.getText());
            }
            else {
                this.transformOptions.setText(opt.getValue());
            }

        }
        else if(opt.isNamed("LogLevel")) {
            if(opt.isGet()) {
                return("" + getLogLevel());
            }
            else {
                setLogLevel(opt.getInt());
            }

        }
        else if(opt.isNamed("PreserveWhitespace")) {
            if(opt.isGet()) {
                return("" + isPreserveWhitespace());
            }
            else {
                setPreserveWhitespace(opt.getBoolean());
            }

        }
        else if(opt.isNamed("NormalizeLineEndings")) {
            if(opt.isGet()) {
                return("" + isNormalizeLineEndings());
            }
            else {
                setNormalizeLineEndings(opt.getBoolean());
            }

        }
        else if(opt.isNamed("ReadFromProgressEvent")) {
            if(opt.isGet()) {
                return("" + isReadFromProgressEvent());
            }
            else {
                setReadFromProgressEvent(opt.getBoolean());
            }

        }
        else if(opt.isNamed("WriteToProgressEvent")) {
            if(opt.isGet()) {
                return("" + isWriteToProgressEvent());
            }
            else {
                setWriteToProgressEvent(opt.getBoolean());
            }

        }


        else {
            return(super.getProperty(opt));
        }

        return("");
    }
}
