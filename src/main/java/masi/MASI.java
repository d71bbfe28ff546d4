package masi;

import java.util.Date;

/**
Multimedia Audio Stream Interface for audio streaming players and plugins. MASI
consists of a single interface which is implemented by streaming players.
<p>

The interface specifies general methods to control a media stream
and to move to a specified location.

*/
public interface MASI {


    /*******************************************************
    *                                                      *
    *    CONSTANTS                                         *
    *                                                      *
    *******************************************************/

    // The version of the implemented interface.
    public static final int MASIVERSION=98;

    // These are the capabilities which the player has. Implementations should return
    // these or'ed together according to their capabilities.
    // You can check, whether the returned value from MASI.getCapabilities() contains
    // a capability, by checking e.g. whether (capabilities & MASI.CANSETOFFSET) != 0.

    // Tells whether the stream supports backwardOffset() and setOffset(long offset) methods.
    public static final int CANBACKWARDOFFSET=1;

    // Tells whether the stream supports forwardOffset() and setOffset(long offset) methods.
    public static final int CANFORWARDOFFSET=2;

    // Tells whether the stream supports setOffset(long) methods.
    public static final int CANSETOFFSET=4;

    // Tells whether the pause(boolean) and isPaused() methods are supported, ie if
    // the stream can pause.
    public static final int CANPAUSE=8;

    // Tells whether the stream can return to the start (i. e. the redoFromStart() is supported).
    public static final int CANREDOFROMSTART=16;

    // Tells whether the close() method is supported.
    public static final int CANCLOSE=32;

    // Tells whether the getTOC() method is supported.
    public static final int CANGETTOC=64;

    // Tells whether the getChapterOffset() method is supported.
    public static final int CANGETCHAPTEROFFSET=128;

    // Tells whether the getCurChapter() method is supported.
    public static final int CANGETCURCHAPTER=256;

    // Tells whether the getTotalFrames() method is supported.
    public static final int CANGETTOTALFRAMES=512;

    /*******************************************************
    *                                                      *
    *    PUBLIC INTERFACE  METHODS                         *
    *                                                      *
    *******************************************************/

    /** The player offset interface method:
    * Tells the current offset.
    * <p>
    * Note, that current media offset does not neccessarily have to directly
    * represent the current playback location, i.e. if an AudioDevice is used for
    * output, the latency of it can cause the value returned and the actual
    * playback position to differ.

    @return the current offset
    */

    public long getOffset();

    /** The player offset interface method:
    * Set stream offset.<br>
    * This method is supported only, if <code>MASI.CANSETOFFSET&#038;capabilities</code> is
    * true, and it should be as fast as possible.
    * <p> The paused state of the player should not be changed when seeking.
    *
    * @param time the offset to be set to stream.
    *
    * @return The offset to which the stream was set. The returned value here should be exact,
    *         and not only an estimate or the requested value.
    */
    public long setOffset(long time);

    /** The player capabilities interface method:
    * Returns the capabilities of the implemented MASI-interface/subclass.
    *
    * @return One or several of the capabilities defined as constants in this
    *         MASI-interface.
    */
    public int getCapabilities();

    /** The MASI forward offset interface method:
    * Finds the beginning or some other good offset location of a following audio chapter (depending
    * on the streaming source). For single file or stream, this method seeks
    * forwards as much as necessary to find something useful in offset point of view (such as start
    * of an mp3 frame). <br>
    * This method is of course supported only, if <code>MASI.CANFORWARDOFFSET&#038;capabilities</code> is
    * true.<br><br>
    *
    * @param offset the offset (specified by long variable) for which the next
    *               offset up to which the stream should be skipped is to be found.
    * @return offset (specified as 64-bit variable) point in the stream, in which the
    *         following chapter actually starts.
    */
    public long forwardOffset(long offset);


    /** The MASI backward offset interface method:
    * Finds the beginning or some other good offset location of a (current or other) audio chapter (depending
    * on the streaming source). For single file or stream, this method seeks
    * backwards as much as necessary to find something useful in offset point of view (such as start
    * of an mp3 frame). <br>
    * This method is of course supported only, if <code>MASI.CANBACKWARDOFFSET&#038;capabilities</code> is
    * true.<br><br>
    *
    * @param offset the offset (specified by long variable) for which the previous
    *               offset is to be found.
    * @return offset (specified as 64-bit variable) point in the stream, in which the
    *         previous chapter actually starts.
    */
    public long backwardOffset(long offset);


    /** The MASI table of contents interface method:
    * Retrieve the table of contents information about audio chapters in the stream.<br>
    * This method is of course supported only, if <code>MASI.CANGETTOC&#038;capabilities</code> is
    * true.<br><br>
    *
    * @return array of strings containing the information about the chapters in the stream
    */
    public String[] getTOC();


    /** The MASI table of contents interface method:
    * Returns the exact offset (i.e. the end of previous chapter or start of the
    * current) of the specified chapter.
    * This method is of course supported only, if <code>MASI.CANGETCHAPTEROFFSET&#038;capabilities</code> is
    * true.<br><br>
    *
    * @param chapter which chapter offsets are to be retrieved in 32-bit integer
    *
    * @return exact offset (specified as 64-bit long) in the stream for the specified chapter
    */
    public long getChapterOffset(int chapter);


    /** The MASI table of contents interface method:
    * Returns the number of the current chapter playing.
    * This method is of course supported only, if <code>MASI.CANGETCURCHAPTER&#038;capabilities</code> is
    * true.<br><br>
    *
    * @return which chapter is currently playing in the stream
    */
    public int getCurChapter();


    /** The player playback interface method:
    * Get the number of frames in the stream if possible to calculate.
    * This method is of course supported only, if <code>MASI.CANGETTOTALFRAMES&#038;capabilities</code> is
    * true.<br><br>
    *
    * @return the number of frames in the stream
    */
    public long getTotalFrames();



    /** The player interface method:
    * Retrieve the version number of the implementation of the interface.
    *
    * @return the used version of MASI-interface which is implemented by the class.
    */
    public int getVersion();

    /** The player interface method:
    * Exchange the specified object with the player for specialized communications protocol.
    *
    * @param obj the object specified by the MASI implementing class
    * @return the object specified by implementing class in MASI interface
    */
    public Object exchangeData(Object obj);

    /** The player interface method:
    * Close the stream.
    *
    * @return true or false, depending on whether the close was successful
    */
    public boolean close();

    /** The player interface method:
    * Set the playing state of the stream, i.e. paused or not.
    *
    * @param paused the pause state the stream should be set up. If the value specified is false,
    * stream should unpause. If true, should pause if there is such a state.
    * @return true (boolean) depending whether the stream is paused or not.
    */
    public boolean pause(boolean paused);

    /** The player interface method:
    * Get the playing state of the stream, i.e. paused or not.
    *
    * @return true (boolean) depending whether the stream is paused or not.
    */
    public boolean isPaused();

    /** The player interface method:
    * Returns true, if the player has stalled. Means that there is a temporal problem
    * upstream in getting the audio data upwards towards decoder and ultimately towards
    * audio rendering.
    *
    * @return true, if there is an upstream stall, and false (boolean), if not.
    */
    public boolean isStalled();

    /** The player interface method:
    * Tells whether the initialization processing is finished.
    *
    * @return true (boolean), if the initizialization is finished, and false if not, i. e. stream is not
    * yet ready to move in its offset.
    */
    public boolean isInitFinished();

    /** The player interface method:
    * Tells whether the current stream is now finished playing.
    *
    * @return true (boolean), if the stream has finished playing, and false if not.
    */
    public boolean isFinished();

    /** The player interface method:
    * Redo, i.e. reinitialize the stream play from the start with the last open
    * settings.
    *
    * @return true (boolean), if successful, or false if not.
    */
    public boolean redoFromStart();

    /** The player interface method:
    * Tells, if method detects permanent errors in the player, and their revealing are
    * needed to be communicated to the parent application.
    *
    * @return true (boolean), if there is a permanent error, or false, if not
    */
    public boolean hasPermanentErrors();


    /** The player interface method:
    * Tells the stream frequency.
    *
    * @return the current play frequency
    */
    public long getFramesPerMilli();

    /** The player interface method:
    * The duration of a frame in milliseconds.
    *
    * @return milliseconds duration of frame
    */
    public double getFrameDurationMillis();

    /** The player interface method:
    * Tells the absolute date when the play was started.
    *
    * @return the date specified in java.util.Date.
    */
    public Date getAbsoluteBeginningTime();

    /** The player interface method:
    * Get the copyright information related to the music played by the stream.
    */
    public String getCopyrightInformation();

}
