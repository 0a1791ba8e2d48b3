package com.talmeria.magicwallpaper.wallpaper.board.video.event;

/**
 * Posted when the main screen resumes.
 */
public class ResumeEvent {
}
