/*
 * Runs a delivery with up to three attempts inside one execute call, stopping at the first result
 * that has data. Each attempt sends a retry field holding the attempt number. The constructor
 * turns needRetry off because the retries happen here.
 */
package com.lanrato.riversdk.core.resupply.task;

import android.os.Build;

import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.PurchaseFlow;
import com.lanrato.riversdk.core.resupply.model.ResupplyInfo;
import com.lanrato.riversdk.core.resupply.model.ResupplyResult;

import java.util.Objects;

public class RetryTask extends DeliverTask {

    private final static int MAX_RETRY_TIMES = 3;

    /**
     * Not reset after execute. If a call used all three attempts, the next call makes one attempt
     * with retry=3; after an early success, the next call continues from that attempt number.
     */
    private int retryTime = 1;

    public RetryTask(String tag, ResupplyInfo info) {
        super(tag, info);
        disableRetry();
    }

    @Override
    public ResupplyResult execute(PurchaseFlow pf) {
        // 重试次数
        putParam("retry", String.valueOf(retryTime));

        // Example: no data on retry=1 and 2 and data on 3 returns the third result, with
        // resupplyTime raised by 3; three misses return the last error result as is.
        ResupplyResult ret = super.execute(pf);
        if (ret.hasData()) {
            return ret;
        }
        if (retryTime == MAX_RETRY_TIMES) {
            return ret;
        }

        retryTime++;
        return this.execute(pf);
    }

    /**
     * Against a non-RetryTask this falls through to DeliverTask.equals, which still compares tags,
     * so it can equal a plain DeliverTask with the same tag.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RetryTask)) {
            return super.equals(obj);
        }

        RetryTask other = (RetryTask) obj;
        return StringUtils.isNotEmpty(tag) && tag.equals(other.tag);
    }

    @Override
    public String toString() {
        return "NewResupplyTask{" +
                "retryTime=" + retryTime +
                ", tag='" + tag + '\'' +
                ", resupplyTime=" + resupplyTime +
                ", resupplyInfo=" + resupplyInfo +
                ", needRetry=" + needRetry +
                '}';
    }

    @Override
    public int hashCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return  Objects.hash(tag);
        } else {
            return  tag.hashCode();
        }
    }

}
