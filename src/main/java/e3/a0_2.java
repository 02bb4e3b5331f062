package e3;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class a0_2 extends f3.a_2 {
    public static final Parcelable.Creator<a0_2> CREATOR = new z_2();
    Bundle c;
    private int e;
    a3.c_2[] d;

    public a0_2() {
    }

    a0_2(
            Bundle args,
            a3.c_2[] args1,
            int bundleAsClientEnum,
            d_2 previousClientGroupings) {
        this.c = args;
        d = args1;
        this.e = bundleAsClientEnum;
    }

    public final void writeToParcel(Parcel out, int flags) {
        // Fields are written between the header and the closing call with the same begin value.
        // Slot 4 is always written as null.
        final int begin = f3.c_2.a(out);
        f3.c_2.d(out, 1, c, false);
        f3.c_2.o(out, 2, d, flags, false);
        f3.c_2.h(out, 3, e);
        f3.c_2.k(out, 4, null, flags, false);
        f3.c_2.b(out, begin);
    }
}
