/*
 * A GLRectF written to a Parcel and read back must equal the original; each field gets a different
 * value, so two swapped fields would show.
 */
package com.renlenex.draw.util;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLRectFTest {

    @Test
    public void comesBackFromAParcelAsItWent() {
        GLRectF rect = new GLRectF();
        rect.left = 1;
        rect.bottom = 2;
        rect.right = 3;
        rect.top = 4;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(rect, 0);
        // The position is rewound so the read starts at the written data.
        parcel.setDataPosition(0);

        assertEquals(rect, parcel.readParcelable(GLRectF.class.getClassLoader()));
    }
}
