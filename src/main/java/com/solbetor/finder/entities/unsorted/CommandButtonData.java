/*
 * Serializable holder for a button's display text and the command URI it triggers. The constructor
 * is private, so instances come only from the two static factories, and both end in
 * createCommandButtonData.
 */
package com.solbetor.finder.entities.unsorted;

import com.solbetor.finder.core.commands.CommandHelper;
import com.solbetor.finder.util.ViewFactory;

import java.io.Serializable;

public class CommandButtonData implements Serializable {
    private static final long serialVersionUID = -468504473168734149L;
    private String commandUri;
    private String text;

    private CommandButtonData() {
    }

    /**
     * Resolves textKey through ViewFactory.getFormattedString first, then delegates to
     * createCommandButtonData with the resolved text.
     */
    public static CommandButtonData createCommandButtonDataFromStyle(String textKey, String command) {
        return CommandButtonData.createCommandButtonData(ViewFactory.getFormattedString(textKey), command);
    }

    public static CommandButtonData createCommandButtonData(String text, String command) {
        CommandButtonData commandButtonData = new CommandButtonData();
        commandButtonData.setText(text);
        // The raw command is converted by CommandHelper.toCommandUri, so getCommand returns the
        // converted URI. setCommand, by contrast, stores its argument unchanged.
        commandButtonData.setCommand(CommandHelper.toCommandUri(command));
        return commandButtonData;
    }

    public String getCommand() {
        return commandUri;
    }

    public void setCommand(String commandUri) {
        this.commandUri = commandUri;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
