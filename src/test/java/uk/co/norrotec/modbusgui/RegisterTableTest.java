/*
 * Drives one Modsak, started once for the class, whose register and file register sets are shared
 * by both tests. The first test types into the add and edit cards by label, clicks their buttons
 * and checks the card's status bar text and the set. The second builds two registers in each set,
 * exports them through the front end's private CSV save method, clears the set, imports it again
 * and compares a second export with the first, then checks that a malformed file is refused. Each
 * test clears the sets it uses first, so the order the tests run in does not matter.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.norrotec.modbusgui.Frontends.edt;
import static uk.co.norrotec.modbusgui.Frontends.settings;
import static uk.co.norrotec.modbusgui.RegisterTestSupport.call;
import static uk.co.norrotec.modbusgui.RegisterTestSupport.click;
import static uk.co.norrotec.modbusgui.RegisterTestSupport.statusBar;
import static uk.co.norrotec.modbusgui.RegisterTestSupport.text;
import static uk.co.norrotec.modbusgui.RegisterTestSupport.type;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.norrotec.util.Numeric;

/**
 * Modsak's register and file register sets: registers added, edited and deleted on the cards of
 * its window, and exported to and imported from CSV as its File menu does.
 */
public class RegisterTableTest {

	private static FrontendR modsak;
	/**
	 * Taken once from the settings, so both tests rely on the front end keeping these same set
	 * objects for the whole run.
	 */
	private static Registers registers;
	private static FileRegisters fileRegisters;

	@BeforeClass
	public static void start() throws Exception {
		modsak = Frontends.startModsak();
		registers = settings(modsak).getRegisters();
		fileRegisters = settings(modsak).getFileRegisters();
	}

	@AfterClass
	public static void close() throws Exception {
		Frontends.close(modsak);
	}

	@Test
	public void registersAddedEditedAndDeleted() throws Exception {
		edt(new Frontends.Task() {
			public void run() throws Exception {
				// Cleared first so that addresses 10 to 12 are free whatever ran before.
				registers.deleteAll();
				modsak.selectPanel("register.add");
				// A quantity of 3 from address 10 makes registers 10, 11 and 12, hence the status
				// text "10 to 12".
				type(modsak, "Quantity", "3");
				type(modsak, "Address", "10");
				type(modsak, "Name", "Flow");
				type(modsak, "Value", "7");
				click(modsak, "Add");
				assertEquals("Registers 10 to 12 added", text(statusBar(modsak)));
				// Register 12, the last of the three, carries the typed name and value, like the
				// others.
				assertEquals("Flow", registers.getRegister(12).getName());
				assertEquals("7", registers.getRegister(12).getValueString());

				// an address in use is refused
				type(modsak, "Address", "11");
				// The quantity of 3 is still in its field, so this asks for 11 to 13; because 11
				// is used, nothing is added and the size stays at 3.
				click(modsak, "Add");
				assertEquals("Invalid register definition\nAddress 11 is already used",
						text(statusBar(modsak)));
				assertEquals(3, registers.getSize());

				modsak.selectPanel("register.edit");
				// The edit card acts on the selected register, which is set here through the model
				// rather than through a table.
				registers.getSelectedRegister().setValue(registers.getRegister(11));
				type(modsak, "Name", "Level");
				type(modsak, "Value", "42");
				click(modsak, "Apply");
				assertEquals("Level", registers.getRegister(11).getName());
				assertEquals("42", registers.getRegister(11).getValueString());

				modsak.selectPanel("register.table");
				registers.getSelectedRegister().setValue(registers.getRegister(12));
				// The first Delete only asks for confirmation in the card's status bar; the second
				// click searches inside that status bar alone, so it presses its own Delete button
				// and not the card's again.
				click(modsak, "Delete");
				assertEquals("Delete selected registers?", text(statusBar(modsak)));
				click(statusBar(modsak), "Delete");
				assertEquals("Register 12 deleted", text(statusBar(modsak)));
				// Registers 10 and 11 remain.
				assertEquals(2, registers.getSize());
			}
		});
	}

	/**
	 * Saves through the front end's private CSV method and returns the file text as UTF-8, so two
	 * exports can be compared character for character.
	 */
	private static String export(CsvSavable savable, File file) throws Exception {
		assertTrue((Boolean) call(modsak, "csvSaveToFile", file, savable));
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void csvExportThenImportGivesTheSameRegisters() throws Exception {
		// Two files, so the re-export never overwrites the file that was just imported.
		final File file = File.createTempFile("registers", ".csv");
		final File again = File.createTempFile("registers", ".csv");
		file.deleteOnExit();
		again.deleteOnExit();
		edt(new Frontends.Task() {
			public void run() throws Exception {
				registers.deleteAll();
				fileRegisters.deleteAllFiles();
				for (RegisterSet set : new RegisterSet[] {registers, fileRegisters}) {
					// File 0 stands for the plain register set and file 3 for the file register
					// set.
					int fileNum = set == registers ? 0 : 3;
					Register register = new Register(fileNum, 100);
					// The comma in this name must survive the export and import round trip.
					register.setName("Pressure, inlet");
					register.setUnit("bar");
					register.setType(Numeric.Type.float32);
					register.fromString("2.5");
					register.setWritable(true);
					set.addRegister(register);
					// 102 lies past the two 16-bit words taken by the float32 at 100.
					register = new Register(fileNum, 102);
					register.setType(Numeric.Type.uint16);
					// Radix 16 makes "BEEF" parse as hex; after the round trip it reads back as
					// "beef".
					register.setRadix(16);
					register.fromString("BEEF");
					set.addRegister(register);
					set.registersChanged();
				}

				for (CsvSavable savable : new CsvSavable[] {registers, fileRegisters}) {
					String exported = export(savable, file);
					if (savable == registers)
						registers.deleteAll();
					else
						fileRegisters.deleteAllFiles();
					// An export that equals the first after the import shows the import restored
					// every field the export writes.
					assertTrue((Boolean) call(modsak, "loadAndCheckCsvFile", file, savable));
					assertEquals(exported, export(savable, again));
				}
				// With file 3 selected, getRegisterAt counts that file's records, so index 1 is
				// the one at 102.
				fileRegisters.getSelectedFile().setValue(3);
				assertEquals("beef", fileRegisters.getRegisterAt(1).getValueString());

				// a malformed line is refused with its line number, and the registers stay
				FileOutputStream out = new FileOutputStream(file);
				out.write("# comment\nFile,Address,Name\n3,20,ok\n3,abc,bad\n".getBytes("UTF-8"));
				out.close();
				assertFalse((Boolean) call(modsak, "loadAndCheckCsvFile", file, fileRegisters));
				// The refusal appears in the main window's status bar, not in that of a card.
				assertEquals("Can't import from " + file.getPath()
						+ "\nInvalid CSV file format\nLine 4: Address: Number required",
						text(modsak.getStatusBar()));
				// Still only the two round-trip records, so the valid "3,20,ok" line was not added
				// either.
				assertEquals(2, fileRegisters.getRegisters(3).getRegisters().length);
			}
		});
	}
}
