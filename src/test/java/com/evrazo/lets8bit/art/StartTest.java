/*
 * Checks that starting through the launcher opens the editor with a bitmap of 32 by 32 pixels.
 */
package com.evrazo.lets8bit.art;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppCase {

	@Test
	public void launcherOpensEditorWithDefaultCanvas() throws Exception {
		EditAct edit = startEditor();
		// Width and height are asserted separately, so a failure shows which side differs.
		assertEquals(32, edit.edit_view.bitmap.getWidth());
		assertEquals(32, edit.edit_view.bitmap.getHeight());
	}
}
