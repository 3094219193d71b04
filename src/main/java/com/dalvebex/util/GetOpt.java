package com.dalvebex.util;

/** A utility class for parsing command line options. The constructor for
 * this class should take the entire list of command line arguments and a
 * list of valid option characters. 
 * 
 */
public class GetOpt {
    public static final int    NO_MORE_OPTIONS = -1; 
    public static final int    UNKNOWN_OPTION = 63; 
    private final static char  ARG_MARKER = ':'; 
    
    private String[] arguments = null; 
    private String optionString = null;
    private int index = 0;
    /**
     * This is the position within the current argument. It starts at 1 to skip the leading '-'.
     */
    private int charPos = 1;
    private char currentOption;
    private String currentArg = null;
    private String programName = null;
    private boolean printErrors = true;

	/** Creates a new instance of GetOpt.
     * @param programName Name of the application to use with error
     * messages.
     * @param arguments Command line arguments.
     * @param optionString String listing all valid options. Options
     * that have arguments have a colon (:) next to them.
     */
    public GetOpt(String programName, String[] arguments, String optionString)  {
        this.programName = programName;
        this.arguments = arguments;
        this.optionString = optionString;
        this.index       = 0;
    }
    
    /** Get the next option from the argument list. 
     * @return If there are no more options, the constant, NO_MORE_OPTIONS 
     *         is returned. If the option was not recognized, the
     *         constant, UNKNOWN_OPTION is returned. Otherwise, the option 
     *         character is returned.
     */
    public int nextOption() {
        // Once the arguments are exhausted, index sits past the end, so every later call keeps
        // returning NO_MORE_OPTIONS.
        if (index > arguments.length) {
            return NO_MORE_OPTIONS;
        }

        // all arguments consumed (or none given), and no flag of a group left
        if (index == arguments.length && (currentArg == null || charPos >= currentArg.length())) {
            // Incrementing here makes getArgIndex report arguments.length after the last argument.
            index++;
            return NO_MORE_OPTIONS;
        }

        if (currentArg == null) {
            currentArg = arguments[index++];
            charPos = 1;
        } else if (charPos >= currentArg.length()) {
            currentArg = arguments[index++];
            charPos = 1;
        }

        // do we have an empty arg
        if ((currentArg == null) || (currentArg.length() == 0)) {
            return NO_MORE_OPTIONS;
        }
        
        // The first argument that does not start with '-', or is "-" alone, ends option parsing.
        // index has already moved past it.
        if (currentArg.charAt(0) != '-' || currentArg.length() == 1) {
            return NO_MORE_OPTIONS;
        }

        currentOption = currentArg.charAt(charPos++);        
        if (optionString.indexOf(currentOption) > -1) {
            return currentOption;
        }

        // "--" ends option parsing.
        if (currentOption == '-') {
            return NO_MORE_OPTIONS;
        }
        
        if (printErrors) {
            System.err.println((programName != null ? programName : "") + 
                " unknown option " + currentOption);
        }
         
        return UNKNOWN_OPTION;        
    }
    
    /** Get the current option character
     * @return The current option character 
     */
    public int getOption() {
        return currentOption;
    }
    
    /** Print error messages to stderr if an unknown option is found.
     * @param doPrint boolean
     */
    public void setPrintErrors(boolean doPrint) {
        printErrors = doPrint;
    }

    /** If the last option had an associated agument, return it here.
     * @return The argument string associated with an option
     */
    public String getOptArg() {
        if (index >= arguments.length && (currentArg == null || charPos >= currentArg.length())) return "";
        int i = optionString.indexOf(currentOption);
        // An option followed by ':' in optionString takes the rest of its own argument as its
        // value, or else the whole next argument, and moves past what it took.
        if (i + 1 < optionString.length() && ARG_MARKER == optionString.charAt(i+1)
                && (currentArg == null || charPos >= currentArg.length())) {
            return arguments[index++];
        } else if (currentArg != null && charPos < currentArg.length()) {
            String value = currentArg.substring(charPos);
            charPos = currentArg.length();
            return value;
        } else {
            return "";
        }
    }

    /** Get the index of the argument that was read last.
     * @return Index into the argument array.
     */
    public int getArgIndex() {
        // index always points one past the last argument consumed.
        return index-1;
    }
}
