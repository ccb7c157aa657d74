package ru.zenrenix.tmtaxicaller.domain;

/**
 * The crew (car and driver) an order is served by, as OrderState holds it.
 */
public class CrewInfo
{
}
