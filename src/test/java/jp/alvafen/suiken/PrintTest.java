/*
 * Presses the print button of a SuikenEntry opened from the list and decodes the bytes a
 * StubPrinter receives over Bluetooth. install copies the data and sends each AsyncTask to a real
 * thread kept in m_tasks; Finish joins those threads, then idles the main looper so the results
 * they posted run, and checks m_bInPrint is clear again. Bands turns the byte stream back into dot
 * rows, checking each header, so tests can measure the share of black dots and find the logo. Bit
 * 2 of the static SuikenEntry.m_bStatus is set after a completed print and stays clear when no
 * printer answers.
 */
package jp.alvafen.suiken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
	/**
	 * ESC 3 with 24 sets the line pitch, then four line feeds follow; every print must end with
	 * these seven bytes.
	 */
	private static final byte[] FEED = {0x1b, 0x33, 0x18, 0x0a, 0x0a, 0x0a, 0x0a};

	private final List<Thread> m_tasks = new ArrayList<Thread>();
	private ActivityController<SuikenEntry> m_entry;

	@Before
	public void install() throws Exception {
		DataFiles.Install();
		// MyAsyncTask runs on a thread of its own that the test can wait for
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread thread = new Thread(r);
			m_tasks.add(thread);
			thread.start();
		});
	}

	@After
	public void release() {
		if (!m_entry.get().isDestroyed()) {
			m_entry.pause().stop().destroy();		// releases the port
		}
	}

	/**
	 * Builds a fresh list, taps room row room of the first building and sets up the entry from the
	 * intent the list started.
	 */
	private void Open(int room) {
		m_entry = Robolectric.buildActivity(SuikenEntry.class,
				SuikenActivityTest.Click(SuikenActivityTest.Start(), 0, room)).setup();
	}

	private void Finish() throws Exception {
		for (Thread task : m_tasks) {
			task.join();
		}
		// The task threads post their results to the main looper, which runs them only when idled,
		// so m_bInPrint is checked after that.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(m_entry.get().m_bInPrint);
	}

	private void Print(int room) throws Exception {
		Open(room);
		m_entry.get().findViewById(R.id.print).performClick();
		Finish();
	}

	/** Checks each 24-dot band and its header, and returns the dots printed, row by row. */
	private static boolean[][] Bands(byte[] data, int width) {
		assertArrayEquals(FEED, Arrays.copyOfRange(data, data.length - FEED.length, data.length));
		// The stream opens with ESC 3 24, a 24-dot line pitch, so each 24-dot band sits right
		// under the last.
		assertArrayEquals(new byte[] {0x1b, 0x33, 0x18}, Arrays.copyOf(data, 3));
		int i = 3;
		List<boolean[]> rows = new ArrayList<boolean[]>();
		while (i < data.length - FEED.length) {
			// ESC 3 n is three bytes, so it is skipped whole.
			if (data[i + 1] == 0x33) {
				i += 3;		// the last band's line pitch
				continue;
			}
			// Each band starts ESC * 33 with the width as low then high byte: 578 gives 66 and 2,
			// 384 gives 128 and 1.
			assertArrayEquals(new byte[] {0x1b, 0x2a, 0x21, (byte)(width % 256), (byte)(width / 256)},
					Arrays.copyOfRange(data, i, i + 5));
			i += 5;
			boolean[][] band = new boolean[24][width];
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < 24; y++) {
					// Bytes run column by column, three per column, top dot in the high bit: dot y
					// = 10 of column x is in byte x * 3 + 1 under mask 0x20.
					band[y][x] = (data[i + x * 3 + y / 8] & (0x80 >> (y % 8))) != 0;
				}
			}
			i += width * 3;
			rows.addAll(Arrays.asList(band));
			// Each band ends with a line feed.
			assertEquals(0x0a, data[i++]);
		}
		// The bands must end exactly where the final feed begins, with no stray bytes between.
		assertEquals(data.length - FEED.length, i);
		// A notice or bill must run to more than 20 bands.
		assertTrue(rows.size() > 20 * 24);
		return rows.toArray(new boolean[0][]);
	}

	/** The share of dots printed black. */
	private static double Black(boolean[][] rows) {
		long black = 0;
		for (boolean[] row : rows) {
			for (boolean dot : row) {
				black += dot ? 1 : 0;
			}
		}
		// Bands always returns more than 480 rows, so rows[0] exists.
		return (double)black / (rows.length * rows[0].length);
	}

	@Test
	public void printsNoticeIn24DotBandsAt80mmWithLogo() throws Exception {
		// a solid 120 x 30 logo, centred on the 578-dot paper from x 229 to 348
		Bitmap logo = Bitmap.createBitmap(120, 30, Bitmap.Config.ARGB_8888);
		logo.eraseColor(Color.BLACK);
		try (FileOutputStream out = new FileOutputStream(new File(DataFiles.Dir(), "LOGO80.PNG"))) {
			logo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StubPrinter printer = StubPrinter.attach();
		Print(0);
		assertEquals(2, SuikenEntry.m_bStatus & 2);
		boolean[][] rows = Bands(printer.Printed(), 578);
		double black = Black(rows);
		assertTrue(black > 0.02 && black < 0.5);
		int logoRows = 0;
		for (boolean[] row : rows) {
			// A row counts only when x 229 to 348 are all black and x 228 and 349 white, so 30
			// such rows mean the 30-row logo printed once, at its own size and centred.
			boolean solid = !row[228] && !row[349];
			for (int x = 229; x < 349; x++) {
				solid &= row[x];
			}
			logoRows += solid ? 1 : 0;
		}
		assertEquals(30, logoRows);
	}

	@Test
	public void printsBillAt58mm() throws Exception {
		StubPrinter printer = StubPrinter.attach();
		// Paper 58 and Format 1 are stored before the entry opens, giving the 384-dot width Bands
		// checks and the bill layout.
		RuntimeEnvironment.getApplication().getSharedPreferences("suiken", Context.MODE_PRIVATE).edit()
				.putLong("Paper", 58).putLong("Format", 1).commit();
		Print(2);		// three extra items
		double black = Black(Bands(printer.Printed(), 384));
		assertTrue(black > 0.02 && black < 0.5);
	}

	@Test
	public void noPrinterShowsConnectionErrorAndPrintsNothing() throws Exception {
		// No StubPrinter is attached, so the connection fails: an alert with the
		// printer-connection-error title, and bit 2 stays clear.
		Print(0);
		assertEquals("プリンタ接続エラー", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(0, SuikenEntry.m_bStatus & 2);
	}

	@Test
	public void closingTheEntryMidPrintEndsThePrintWithTheWriteError() throws Exception {
		final StubPrinter printer = StubPrinter.attach();
		final CountDownLatch printing = new CountDownLatch(1);
		final CountDownLatch closed = new CountDownLatch(1);
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:15:0E:00:00:01")
				.createRfcommSocketToServiceRecord(null);		// the one socket the printer is bonded with
		// The overridden writes feed StubPrinter, so the pipe itself is never connected; this
		// stream is what the shadow socket hands the app.
		shadowOf(socket).setOutputStream(new PipedOutputStream() {
			@Override
			public void write(int b) throws IOException {
				printer.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// The first write that leaves bytes at the printer blocks the task thread until
				// the test has destroyed the entry, or for 5 seconds.
				printer.write(b, off, len);
				if (printer.Printed().length > 0) {		// the first band is out: the screen closes
					printing.countDown();
					try {
						closed.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		Open(0);
		m_entry.get().findViewById(R.id.print).performClick();
		// Waits up to 10 seconds for that first write, so destroy happens mid-print.
		assertTrue(printing.await(10, TimeUnit.SECONDS));
		m_entry.pause().stop().destroy();		// releases the port
		// Releases the task only after destroy has closed the port, so the rest of the print runs
		// against the closed port and ends with that error shown as a toast.
		closed.countDown();
		Finish();
		assertEquals("socket closed", ShadowToast.getTextOfLatestToast());
	}
}
