package jp.alvafen.suiken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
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
		m_entry.pause().stop().destroy();		// releases the port
	}

	private void Print(int room) throws Exception {
		m_entry = Robolectric.buildActivity(SuikenEntry.class,
				SuikenActivityTest.Click(SuikenActivityTest.Start(), 0, room)).setup();
		m_entry.get().findViewById(R.id.print).performClick();
		for (Thread task : m_tasks) {
			task.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks each 24-dot band and its header, and returns the share of dots printed black. */
	private static double Bands(byte[] data, int width) {
		assertArrayEquals(FEED, Arrays.copyOfRange(data, data.length - FEED.length, data.length));
		assertArrayEquals(new byte[] {0x1b, 0x33, 0x18}, Arrays.copyOf(data, 3));
		int i = 3;
		int bands = 0;
		long black = 0;
		while (i < data.length - FEED.length) {
			if (data[i + 1] == 0x33) {
				i += 3;		// the last band's line pitch
				continue;
			}
			assertArrayEquals(new byte[] {0x1b, 0x2a, 0x21, (byte)(width % 256), (byte)(width / 256)},
					Arrays.copyOfRange(data, i, i + 5));
			i += 5;
			for (int n = 0; n < width * 3; n++) {
				black += Integer.bitCount(data[i++] & 0xff);
			}
			assertEquals(0x0a, data[i++]);
			bands++;
		}
		assertEquals(data.length - FEED.length, i);
		assertTrue(bands > 20);
		return (double)black / (bands * 24 * width);
	}

	@Test
	public void printsNoticeIn24DotBandsAt80mm() throws Exception {
		StubPrinter printer = StubPrinter.attach();
		Print(0);
		double black = Bands(printer.Printed(), 578);
		assertTrue(black > 0.02 && black < 0.5);
	}

	@Test
	public void printsBillAt58mm() throws Exception {
		StubPrinter printer = StubPrinter.attach();
		RuntimeEnvironment.getApplication().getSharedPreferences("suiken", Context.MODE_PRIVATE).edit()
				.putLong("Paper", 58).putLong("Format", 1).commit();
		Print(2);		// three extra items
		double black = Bands(printer.Printed(), 384);
		assertTrue(black > 0.02 && black < 0.5);
	}

	@Test
	public void noPrinterShowsConnectionErrorAndPrintsNothing() throws Exception {
		Print(0);
		assertEquals("プリンタ接続エラー", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(m_tasks.isEmpty());
	}
}
