package com.vmware.vmwarebriefing.utils.events

/**
 * Posted by MiscUtils.showDialog when a dialog button is tapped: the dialog id and the button value.
 */
class DialogEvents(val dialogId: Int, val btnId: Int)
