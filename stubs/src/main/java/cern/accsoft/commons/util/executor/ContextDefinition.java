package cern.accsoft.commons.util.executor;

import java.util.function.Supplier;

/**
 * Stand-in for the accelerator commons' context definition, which is outside code: where the forwarders and the
 * validators of one context come from.
 */
public class ContextDefinition {

    private final Supplier<ContextForwarder> forwarderSupplier;
    private final Supplier<ExecutionValidator> validatorSupplier;

    public ContextDefinition(Supplier<ContextForwarder> forwarderSupplier, Supplier<ExecutionValidator> validatorSupplier) {
        this.forwarderSupplier = forwarderSupplier;
        this.validatorSupplier = validatorSupplier;
    }

    ContextForwarder createForwarder() {
        return forwarderSupplier.get();
    }

    ExecutionValidator createValidator() {
        return validatorSupplier.get();
    }
}
