/*
 * Supplies PayService to AxisProvider lookups; each buildAxisPoint call makes a new
 * InAppPayServiceImpl.
 */
package com.ai.fly.pay;

import com.ai.fly.pay.inapp.InAppPayServiceImpl;
import tv.athena.core.axis.AxisProvider;

public final class PayService$$AxisBinder implements AxisProvider<PayService> {
    @Override
    public PayService buildAxisPoint(Class<PayService> serviceClass) {
        return new InAppPayServiceImpl();
    }
}
