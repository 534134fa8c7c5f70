package androidx.work.impl.model;

import com.github.shadowsocks.aidl.IShadowsocksServiceCallback;
import com.github.shadowsocks.bg.BaseService;
import com.github.shadowsocks.database.Profile;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Merged lambda picked by id; id 9, the only one built, tells a bandwidth listener of the
// captured binder that each captured profile's traffic was persisted.
public final class WorkTagDao_Impl$$ExternalSyntheticLambda0 implements Function1<IShadowsocksServiceCallback, Unit> {
    public final Object f0;
    public final int classId;
    public final Object f1;

    public WorkTagDao_Impl$$ExternalSyntheticLambda0(Object f0, int classId, Object f1) {
        this.f0 = f0;
        this.classId = classId;
        this.f1 = f1;
    }

    @Override
    public Unit invoke(IShadowsocksServiceCallback item) {
        if (((BaseService.Binder) f0).getBandwidthListeners().containsKey(item.asBinder())) {
            for (Object profile : (List<?>) f1) {
                item.trafficPersisted(((Profile) profile).getId());
            }
        }
        return Unit.INSTANCE;
    }
}
