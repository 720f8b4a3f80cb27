package com.dorratra.isengard.messageprimitives.service;

/** Marks an interface whose methods can be called through the post office. */
public interface IMessageService {
}
