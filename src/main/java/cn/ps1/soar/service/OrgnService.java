package cn.ps1.soar.service;

import org.springframework.stereotype.Service;

/**
 * OrgnService
 */
@Service
public class OrgnService {
}
