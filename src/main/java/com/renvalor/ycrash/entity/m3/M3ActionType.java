/*
 * Lists action commands; CAPTURE's command text ends with a space.
 */
package com.renvalor.ycrash.entity.m3;

public enum M3ActionType {

    CAPTURE("capture "),
    ;

    private String command;

    M3ActionType(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

}
