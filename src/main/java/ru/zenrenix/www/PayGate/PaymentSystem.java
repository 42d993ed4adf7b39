package ru.zenrenix.www.PayGate;

/**
 * Платежная система, через которую работает PayGate
 */
public enum PaymentSystem {
    Bisys,
    Paymaster
}
