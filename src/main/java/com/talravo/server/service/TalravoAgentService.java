package com.talravo.server.service;

/**
 * Base of an agent's own service (records of type T, e.g. the Agent).
 */
public class TalravoAgentService<T> extends ServerBaseService {
}
