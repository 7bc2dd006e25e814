package com.nornenix.photograph.gxyxy.tools;

/**
 * values() and ordinal() follow declaration order, so reordering constants changes both.
 */
public enum ScanHint {
    /*
    The app prompts the user to move the device farther away from the target.
    */
    MOVE_AWAY,
    /*
    The app prompts the user to move the device closer to the target.
    */
    MOVE_CLOSER,
    /*
    The app prompts the user to position the device in order for the camera to find the target
    rectangle.
    */
    FIND_RECT,
    ADJUST_ANGLE,
    /*
    The application hold the phone still
    */
    CAPTURING_IMAGE,
    /*
    No hint message
    */
    NO_MESSAGE

}
