package wwv;

import java.io.InputStream;

/**
 * Hands VideoPlayer its bytes from a WWVStreamReader. Reads wait while paused, and an on demand
 * stream can be reopened at a given frame.
 */
final class WWVVideoDataStream {
  static wwvclient appwin;
  static boolean ispaused = false;
  private WWVStreamReader streamReader;
  private wwvclient client;

  WWVVideoDataStream(WWVStreamReader streamReader, wwvclient client) {
    this.streamReader = streamReader;
    this.client = client;
    appwin = client;
  }

  /**
   * VideoPlayer holds this lock for a whole frame record. Waiting, while paused or without data,
   * lets it go, so pause and setOffset get in only between records.
   */
  synchronized int read(byte[] b, int off, int len) {
    int n;
    while (ispaused || (n = streamReader.getdata(b, off, len)) <= 0)
      try {
        wait(10);
      } catch (InterruptedException e) {
      }
    return n;
  }

  synchronized void pause(boolean pause) {
    ispaused = pause;
  }

  // Reopens the on demand stream and reads on from the given frame.
  synchronized WWVStreamReader setOffset(long frames) {
    try {
      InputStream inputStream = client.con_url(wwvclient.ONDEMANDMODE);
      streamReader.destroy();
      streamReader = new WWVStreamReader(inputStream, client, frames);
      streamReader.skipped = true;
      VideoPlayer.framecount = frames;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return streamReader;
  }
}
