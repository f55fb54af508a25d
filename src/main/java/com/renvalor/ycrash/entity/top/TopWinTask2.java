package com.renvalor.ycrash.entity.top;

/**
 * Element type of TopData's second Windows task list. No parser fills that list (TopWindowsParser2
 * gives TopTask rows), so this type has no members.
 */
public class TopWinTask2 {
}
