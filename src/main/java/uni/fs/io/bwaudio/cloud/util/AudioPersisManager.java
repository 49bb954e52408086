/*
 * Appends each audio event's payload to a file stream opened in the constructor, and closes that
 * stream when an event flagged as end arrives.
 */
package uni.fs.io.bwaudio.cloud.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uni.fs.io.bwaudio.cloud.event.AudioDataEvent;
import uni.fs.io.bwaudio.cloud.event.HandleDataListener;

public class AudioPersisManager implements HandleDataListener {
	private File mRecordFile;
	private FileOutputStream mFileOutputStream;

	public AudioPersisManager(File recordFile) throws FileNotFoundException {
		mRecordFile = recordFile;
		mFileOutputStream = new FileOutputStream(mRecordFile);
	}

	@Override
	public void handleData(AudioDataEvent audioDataEvent) {
		// An empty buffer returns here before the finally block, so such an event never closes the
		// stream, even when it is flagged as end.
		if (audioDataEvent == null || audioDataEvent.getBuffer().length <= 0) {
			return;
		}
		try {
			mFileOutputStream.write(audioDataEvent.getBuffer(), 0, audioDataEvent.getDataLength());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// This check sits in finally so that the end event closes the stream even if its write
			// failed.
			if (audioDataEvent.isEnd()) {
				if (mFileOutputStream != null) {
					try {
						mFileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
