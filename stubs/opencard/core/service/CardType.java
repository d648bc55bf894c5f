/*
 * Stand-in for the OpenCard Framework (a host framework that no registry
 * serves): the card service side, only what the RMI client calls, and what
 * one short example needs to do the framework's part.
 */
package opencard.core.service;

/**
 *  What a service factory recognised a card to be.
 */
public class CardType {
}
