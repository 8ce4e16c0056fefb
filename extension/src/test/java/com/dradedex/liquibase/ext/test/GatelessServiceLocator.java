package com.dradedex.liquibase.ext.test;

import java.util.List;
import java.util.stream.Collectors;

import com.dradedex.liquibase.ext.command.LicenseGateCommandStep;
import liquibase.servicelocator.StandardServiceLocator;

/**
 * Test code only: the host's service lookup with the licence gate step left out, so that tests
 * begin behind the command gate and run the commands for real.
 */
public class GatelessServiceLocator extends StandardServiceLocator {

    @Override
    public int getPriority() {
        return super.getPriority() + 1;
    }

    @Override
    public <T> List<T> findInstances(Class<T> interfaceType) {
        return super.findInstances(interfaceType).stream()
                .filter(instance -> !(instance instanceof LicenseGateCommandStep))
                .collect(Collectors.toList());
    }
}
