package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.brineto.enerfy.AppTestBase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Only finished drives are uploaded: a drive still being recorded stays open when read back and saved, a finished one keeps its end. */
@RunWith(RobolectricTestRunner.class)
public class VehicleDbAdapterTest extends AppTestBase {

    @Test
    public void reopenedDriveIsNotTakenAsFinished() {
        VehicleDbAdapter db = new VehicleDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        Date start = new Date();
        DriveItem drive = new DriveItem(start, start, null, 0, false, null, "", "", false);
        drive.setUserId(1);
        db.insertDrive(drive);
        db.updateDrive(drive);

        // as OBDService does when it starts again during a drive (endOrOpenCurrentDrive), then updates it
        DriveItem current = db.findCurrentDrive();
        assertNull(current.getEndTime());
        db.updateDrive(current);
        assertTrue(db.getFinishedDrives().isEmpty());

        Date end = new Date(start.getTime() + 60000);
        db.endDrives(end, true);
        assertEquals(1, db.getFinishedDrives().size());

        // a later drive is ended while the first, finished, is not sent yet: the first keeps its end
        Date later = new Date(end.getTime() + 3600000);
        DriveItem next = new DriveItem(later, later, null, 0, false, 1, "", "", false);
        db.insertDrive(next);
        db.endDrives(new Date(later.getTime() + 60000), true);
        assertEquals(end, db.getFinishedDrives().get(0).getEndTime());
        db.close();
    }
}
